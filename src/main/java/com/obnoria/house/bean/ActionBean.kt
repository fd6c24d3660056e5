package com.obnoria.house.bean

/**
 * An EventBus event between screens: type is the action code (ActionCmd: 200 the unread message
 * count, carried in data; 201; 202 reload the order lists) and data its optional text.
 */
class ActionBean(var type: Int? = null, var data: String? = null)
