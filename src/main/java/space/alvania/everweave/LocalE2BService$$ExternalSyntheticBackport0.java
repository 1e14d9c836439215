/*
 * Empty final class in the app package with no members.
 */
package space.alvania.everweave;

public final class LocalE2BService$$ExternalSyntheticBackport0 {

}
