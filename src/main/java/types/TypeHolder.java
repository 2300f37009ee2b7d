/*
 * Declares an empty abstract holder with an empty generic nested TypeToken.
 */
package types;

public abstract class TypeHolder {

  public static abstract class TypeToken<T> {
  }
}
