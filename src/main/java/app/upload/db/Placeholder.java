/*
 * Empty class declaring no fields, methods or constructors of its own.
 */
package app.upload.db;

public class Placeholder{

}
