/*
 * An HTTP failure carries the DataSpec of its load and a stage type, and an invalid response code
 * always counts as a failure to open.
 */
package androidx.media3.datasource;

import java.io.IOException;

/** Stand-in for the Media3 (androidx.media3) SDK's HttpDataSource: its HTTP exceptions, as thrown by a load. */
public interface HttpDataSource {
    class HttpDataSourceException extends IOException {
        public static final int TYPE_OPEN = 1;
        public static final int TYPE_READ = 2;
        public static final int TYPE_CLOSE = 3;

        public final int type;
        public final DataSpec dataSpec;

        public HttpDataSourceException(String message, DataSpec dataSpec, int type) {
            super(message);
            this.dataSpec = dataSpec;
            this.type = type;
        }
    }

    final class InvalidResponseCodeException extends HttpDataSourceException {
        public final int responseCode;
        public final String responseMessage;

        public InvalidResponseCodeException(int responseCode, String responseMessage, DataSpec dataSpec) {
            super("Response code: " + responseCode, dataSpec, TYPE_OPEN);
            this.responseCode = responseCode;
            this.responseMessage = responseMessage;
        }
    }
}
