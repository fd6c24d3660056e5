/*
 * Adds no members to OrderBean and is only a separately named type.
 */
package com.obnoria.house.bean

import java.io.Serializable

class Order2Bean:OrderBean() , Serializable
