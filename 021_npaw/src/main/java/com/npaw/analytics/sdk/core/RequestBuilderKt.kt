package com.npaw.analytics.sdk.core
