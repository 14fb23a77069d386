/*
 * Plain data holder with two public string fields and no behavior.
 */
package com.telradex.common.model;

public class GunProfileExtra {
    public String pro_ammo;
    public String image;

    public GunProfileExtra()
    {

    }
}
