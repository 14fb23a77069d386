/*
 * Pairs a drag curve (the Mach and drag coefficient lists held by OGDragCurve) with catalog
 * details of the bullet it describes: id, maker, model, product id, diameter and weight.
 * OGAmmoProfile keeps one of these as its drag curve. Besides getters and setters, getFormalName
 * joins the maker, model and weight into a display label.
 */
package com.tellelio.appliedballistics.ogModels;

import java.util.ArrayList;

public class OGDragCurveProfile extends OGDragCurve {
	private long id;
	private String bulletManufacturer;
	private String bulletModel;
	private String productId;
	private double bulletDiameter;
	private double bulletWeight;

	public OGDragCurveProfile(long id, ArrayList<Double> velocities, ArrayList<Double> dragCurves, double bulletDiameter,
			double bulletWeight, String bulletManufacturer, String bulletModel, String productId) {
		// The lists become OGDragCurve's Mach and drag coefficient lists and are kept by
		// reference, not copied.
		super(velocities, dragCurves);
		this.bulletDiameter = bulletDiameter;
		this.bulletManufacturer = bulletManufacturer;
		this.id = id;
		this.bulletModel = bulletModel;
		this.productId = productId;
		this.bulletWeight = bulletWeight;
	}

	/**
	 * @return the diameter
	 */
	public double getBulletDiameter() {
		return bulletDiameter;
	}

	/**
	 * @param diameter
	 *            the diameter to set
	 */
	public void setBulletDiameter(double diameter) {
		this.bulletDiameter = diameter;
	}

	/**
	 * @return the manufacturer
	 */
	public String getBulletManufacturer() {
		return bulletManufacturer;
	}

	/**
	 * @param manufacturer
	 *            the manufacturer to set
	 */
	public void setBulletManufacturer(String manufacturer) {
		this.bulletManufacturer = manufacturer;
	}

	/**
	 * @return the bullet model
	 */
	public String getBulletModel() {
		return bulletModel;
	}

	/**
	 * @param model
	 *            the bullet model to set
	 */
	public void setName(String model) {
		this.bulletModel = model;
	}

	/**
	 * @return the productId
	 */
	public String getProductId() {
		return productId;
	}

	/**
	 * @param productId
	 *            the productId to set
	 */
	public void setProductId(String productId) {
		this.productId = productId;
	}

	public long getId() {
		return this.id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public double getBulletWeight() {
		return bulletWeight;
	}

	public void setBulletWeight(double bulletWeight) {
		this.bulletWeight = bulletWeight;
	}

	public String getFormalName() {

		// Joins the parts with single spaces and appends gr to the weight as Java prints a double,
		// so maker M, model X and weight 175 give M X 175.0gr; a null part prints as null.
		return getBulletManufacturer() + " " + getBulletModel() + " " + getBulletWeight() + "gr";
	}
}
