/*
 * Mutable vector of three public floats, each starting at 0.
 */
package com.brilanex.app_sdk.data;

public class Vector3 {

	public float x, y, z;

}
