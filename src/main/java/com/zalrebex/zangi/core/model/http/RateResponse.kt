package com.zalrebex.zangi.core.model.http

/**
 * Answer to a price request for one country. No caller reads its body yet; unknown JSON fields
 * are skipped by the HTTP path's mapper.
 */
class RateResponse
