package com.zalrebex.zangi.core.managers
