package com.obnoria.module.bean

/**
 * An EventBus message told apart by its type (22: set the OSS client up again, 101: the cart
 * changed).
 */
class MessageBean(var type: Int)
