// Replacement for MobileAppTracker's event item (no registry serves it): the values it is made with.
package com.mobileapptracker;

/**
 * Keeps values as given; the four-argument constructor leaves all five attributes null.
 */
public class MATEventItem {
	public final String item;
	public final int quantity;
	public final double unitPrice;
	public final double revenue;
	public final String[] attributes;

	public MATEventItem(String item, int quantity, double unitPrice, double revenue) {
		this(item, quantity, unitPrice, revenue, null, null, null, null, null);
	}

	public MATEventItem(String item, String att1, String att2, String att3, String att4, String att5) {
		this(item, 0, 0, 0, att1, att2, att3, att4, att5);
	}

	public MATEventItem(String item, int quantity, double unitPrice, double revenue,
			String att1, String att2, String att3, String att4, String att5) {
		this.item = item;
		this.quantity = quantity;
		this.unitPrice = unitPrice;
		this.revenue = revenue;
		this.attributes = new String[] { att1, att2, att3, att4, att5 };
	}
}
