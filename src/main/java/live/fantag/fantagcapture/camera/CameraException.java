/*
 * Defines an unchecked exception that carries one of eleven numeric camera error codes plus a
 * description, and maps each known code to fixed English text.
 */
package live.fantag.fantagcapture.camera;

public class CameraException extends RuntimeException
{
	/** device unauthorized */
	public static final int DeviceNotAuthorized = 1;
	/** filesystem error */
	public static final int FileSystemError = 2;
	/** setup failed */
	public static final int SetupFailed = 3;
	/** write error */
	public static final int WriteError = 4;
	/** capture error */
	public static final int CaptureError = 5;
	/** export error */
	public static final int ExportError = 6;
	/** audio error */
	public static final int AudioError = 7;
	/** video error */
	public static final int VideoError = 8;
	/** device error */
	public static final int DeviceError = 9;
	/** upload error */
	public static final int UploadError = 10;
	/** disk space error */
	public static final int DiskSpaceError = 11;

	public int errorCode;
	public String description;


	public CameraException(int code, String desc)
	{
		super(desc);
		// Any int is accepted here; codes outside 1 to 11 only change which text
		// getLocalizedMessage returns.
		this.errorCode = code;
		this.description = desc;
	}

	/**
	 * Get description message.
	 * @return message
	 */
	@Override
	public String getLocalizedMessage()
	{
		// Known codes ignore desc: code 11 gives "Insufficient disk space", while getMessage still
		// returns desc.
		switch(errorCode)
		{
			case DeviceNotAuthorized:
				return "Device not authorized";
			case FileSystemError:
				return "File system error";
			case SetupFailed:
				return "Setup failed";
			case WriteError:
				return "Write error";
			case CaptureError:
				return "Capture error";
			case ExportError:
				return "Export error";
			case AudioError:
				return "Audio error";
			case VideoError:
				return "Video error";
			case DeviceError:
				return "Device error";
			case UploadError:
				return "Upload error";
			case DiskSpaceError:
				return "Insufficient disk space";
			default:
				// Any other code, such as 0 or 12, falls back to the constructor's description,
				// which may be null.
				return description;
		}
	}
}
