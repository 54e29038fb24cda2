package com.zalrebex.zangi.core.model.http

/**
 * Answer to an additional-prices request. No caller reads its body yet; unknown JSON fields are
 * skipped by the HTTP path's mapper.
 */
class RatesListItem
