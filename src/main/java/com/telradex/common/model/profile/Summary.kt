/*
 * Pairs a Gun profile with a UserBullet, each created as a fresh default instance.
 */
package com.telradex.common.model.profile

class Summary {
    var GunProfile: Gun = Gun()

    var Bullet: UserBullet = UserBullet()
}
