package com.valrerel.gayhub.data.entity

/**
 * A visit record (look_info) has the fields of a follow record; id is the look_id lookInfo_read takes.
 */
typealias Visitor = Follower
