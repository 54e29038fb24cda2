/*
 * Holds a profile's business section: about text, industry, income and job level, each null until
 * set.
 */
package com.zalrebex.zangi.core.model.http

class Business {
    var about: SCAboutObject? = null
    var industry: SCObjectContainIdsList? = null
    var income: SCOnliIdObject? = null
    var joblevel: SCOnliIdObject? = null
}
