/*
 * Empty interface that VideoUploadDaoImpl implements; it declares no methods.
 */
package app.upload.db;

public interface VideoUploadDao {

}
