package com.telradex.common;

/**
 * A device maker's own bullet library, held by CommonToolsApplication next to the shipped one.
 * Nothing in the app reads from it yet, so it has no members.
 */
public class CustomBulletLibrary {
}
