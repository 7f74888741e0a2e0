/*
 * Groups download message codes numbered 301 to 307: begin, in progress and end, plus four failure
 * cases; each value is distinct.
 */
package cn.dalmevel.client.tool;

public interface DownloadConstant
{
    public interface MessageCode
    {
        public static final int DOWNLOAD_BEGIN = 301;
        public static final int DOWNLOAD_INPROGRESS = 302;
        public static final int DOWNLOAD_END = 303;
        public static final int NOT_FOUND_URL = 304;
        public static final int CANNOT_CREATE_CONN = 305;
        public static final int UNKOWN_FILESIZE = 306;
        public static final int NOT_FOUND_FILE = 307;
    }
}
