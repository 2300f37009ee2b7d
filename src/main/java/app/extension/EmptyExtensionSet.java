/*
 * Implements ParserPlugin without adding any members of its own.
 */
package app.extension;

public final class EmptyExtensionSet implements ParserPlugin {
}
