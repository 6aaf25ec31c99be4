/*
 * Holds one order as a serializable value: its number, the address shown for it, a separate
 * address for maps, and whether it is selected in a list.
 */
package com.pelvenia.mitgun.util;

import java.io.Serializable;

public class Order implements Serializable {
  private static final long serialVersionUID = -5363999407499088050L;
  
  private String orderNumber = null;
  private String orderAddress = null;
  private String mapAddress = null;
  private boolean selected = false;
  
  public void setOrderNumber( String orderNumber ) {
    this.orderNumber = orderNumber;
  }
  
  public String getOrderNumber() {
    return this.orderNumber;
  }
  
  public void setOrderAddress( String orderAddress ) {
    this.orderAddress = orderAddress;
  }

  public String getOrderAddress() {
    return this.orderAddress;
  }
  
  public void setSelected( boolean selected ) {
    this.selected = selected;
  }

  public boolean isSelected() {
    return this.selected;
  }
  
  /**
   * Anything that shows the object through toString displays its address, and null when no address
   * has been set.
   */
  @Override
  public String toString() {
    return this.orderAddress;
  }
  
  public void toggleChecked() {
    // Flips the selection, so calling this twice leaves it as it was.
    this.selected = this.selected == true ? false : true;
  }

  public void setMapAddress( String mapAddress ) {
    this.mapAddress = mapAddress;
  }
  
  public String getMapAddress() {
    return this.mapAddress;
  }
}
