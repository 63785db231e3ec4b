/*
 * Holds one shop item's data in public mutable fields, with no behavior or checks.
 */
package net.ib.mn.model;

public class ItemShopModel {
	
	public String resource_uri;
	public String title;
	public String description;
	public String description2;
	public int	  market_no;
	public int	  imageResource;
	public int	  heart_value;
	public String is_viewable;
}
