/*
 * Holds a profile's personal sections as nullable wrapper objects, and ProfileBean.isNull counts
 * the profile as empty only when all nine of them are null and the business fields are null too.
 */
package com.zalrebex.zangi.core.model.http

class User {
    var country: SCLangAndCountryObject? = null
    var focus: SCFocusObject? = null
    var gender: SCOnliIdObject? = null
    var hobbies: SCObjectContainIdsList? = null
    var language: SCLangObject? = null
    var lookingfor: SCObjectContainIdsList? = null
    var name: SCNameObject? = null
    var offer: SCObjectContainIdsList? = null
    var status: SCObjectContainIdsList? = null
}
