/*
 * Holds one contact's first name, last name and mobile number.
 */
package com.it.squads.dto

class ContactsDTO {
    var first_name: String = ""
    var last_name: String = ""
    var mobile_number: String = ""

}
