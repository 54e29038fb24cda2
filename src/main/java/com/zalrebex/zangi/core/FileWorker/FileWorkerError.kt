package com.zalrebex.zangi.core.FileWorker

/**
 * Why a file worker failed.
 */
enum class FileWorkerError {
    none,
    notFound,
    encrypt,
    decrypt,
    close,
    cunt,
    lngth,
    request,
    premium,
    filePath
}
