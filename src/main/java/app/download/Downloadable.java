/*
 * Declares no members, so implementing it adds no methods.
 */
package app.download;

public interface Downloadable {
}
