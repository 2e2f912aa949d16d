package androidx.media3.common.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Stand-in for the Media3 (androidx.media3) SDK's UnstableApi: a marker annotation. */
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD, ElementType.CONSTRUCTOR})
public @interface UnstableApi {}
