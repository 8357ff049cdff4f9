/*
 * Defines the push message categories; only DEFAULT exists, with id 0, the launcher icon, no
 * background resource and opaque white colour.
 */
package nl.melranex.apps.base.model.push;

import nl.melranex.apps.spirogram.R;

public enum Category {

  DEFAULT;

  public static final boolean MULTICAT = false;

  public final int id;
  public final int iconResource;
  public final Integer backgroundResource;
  public final int backgroundColor;

  Category() {
    this.id = 0;
    this.iconResource = R.mipmap.ic_launcher;
    this.backgroundResource = null;
    this.backgroundColor = 0xFFFFFFFF;
  }

  /**
   * Returns DEFAULT for every id, including unknown ones.
   */
  public static Category fromId(int id) {
    return Category.DEFAULT;
  }
}
