package com.zalrebex.zangi.core.model.contact
