package com.obnoria.house.bean

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.annotation.Transient
import java.math.BigDecimal

/**
 * The user as userApi/auth/findUserInfo and the login return it; also a customer-service or
 * housekeeper entry (name, linkPbone, houseId). Stored with ObjectBox under boxId.
 */
@Entity
class UserBean {
    @Id
    var boxId: Long = 0
    var id: String? = null
    var token: String? = null
    var nickname: String? = null
    var headImg: String? = null
    var phone: String? = null
    var account: String? = null
    var sex: String? = null
    @Transient
    var integral: BigDecimal? = null
    var areaId: String? = null
    var areaName: String? = null
    var auditState: Int? = null
    var name: String? = null
    var idCard: String? = null
    var idCardZm: String? = null
    var idCardFm: String? = null
    /**
     * The identity check (userAuthInfo): state 0 under review, 1 passed, 2 rejected, with the
     * reason in description.
     */
    var state: Int? = null
    var description: String? = null
    var linkPbone: String? = null
    var houseId: String? = null
}
