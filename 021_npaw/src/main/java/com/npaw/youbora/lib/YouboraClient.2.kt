package com.npaw.youbora.lib
