/*
 * Returns a MIME type string for a file name, using the text after its last dot. That text is
 * lowercased and compared against a fixed list of extensions. A missing, empty or unknown
 * extension gives "application/octet-stream". The single static method keeps no state, so repeated
 * calls with the same name give the same answer.
 */
package trak.spotem.location.utils;

import java.util.Locale;

/**
 * Final, with one static method and no fields.
 */
public final class MimeUtils {
    /**
     * A null filename throws NullPointerException at the contains check. Any non-null input
     * returns a non-null type, because the last branch is a fixed fallback.
     */
    public static String getMimeType(String filename) {
        // The empty default covers names without a dot. No extension matches it, so they get the
        // fallback type.
        String filetype = "";
        // Only the last dot counts: "Report.Final.PDF" gives "pdf", and ".png" gives "png".
        // "notes." gives "", and "dir.v1/readme" gives "v1/readme"; both get the fallback.
        // Locale.ROOT keeps the lowercasing the same on every device; under a Turkish default
        // locale, "GIF" would otherwise turn into a string that matches no entry.
        if (filename.contains("."))
            filetype = filename.substring(filename.lastIndexOf(".") + 1)
                    .toLowerCase(Locale.ROOT);

        // Entries are checked top to bottom and the first equal extension wins, so "bmp" returns
        // "image/bmp" from the earlier entry. Several extensions share a type: mpga, mp3 and m4a
        // give "audio/mpeg"; jpeg, jpg and jpe give "image/jpeg"; mpeg, mpg and vob give
        // "video/mpeg". Matching is exact, so "jpg " or "mp3x" fall through. A new entry must go
        // before the final fallback.
        return filetype.equals("ogg") ? "application/ogg"
                : filetype.equals("pdf") ? "application/pdf"
                        : filetype.equals("rss") ? "application/rss+xml"
                                : filetype.equals("zip") ? "application/zip"
                                        : filetype.equals("doc") ? "application/msword"
                                                : filetype.equals("xls") ? "application/vnd.ms-excel"
                                                        : filetype.equals("ppt") ? "application/vnd.ms-powerpoint"
                                                                : filetype.equals("pps") ? "application/vnd.ms-powerpoint"
                                                                        : filetype
                                                                                .equals("swf") ? "application/x-shockwave-flash"
                                                                                : filetype
                                                                                        .equals("3gpp") ? "audio/3gpp"
                                                                                        : filetype
                                                                                                .equals("amr") ? "audio/amr"
                                                                                                : filetype
                                                                                                        .equals("snd") ? "audio/basic"
                                                                                                        : filetype
                                                                                                                .equals("midi") ? "audio/midi"
                                                                                                                : filetype
                                                                                                                        .equals("mpga") ? "audio/mpeg"
                                                                                                                        : filetype
                                                                                                                                .equals("mp3") ? "audio/mpeg"
                                                                                                                                : filetype
                                                                                                                                        .equals("m4a") ? "audio/mpeg"
                                                                                                                                        : filetype
                                                                                                                                                .equals("wma") ? "audio/x-ms-wma"
                                                                                                                                                : filetype
                                                                                                                                                        .equals("ram") ? "audio/x-pn-realaudio"
                                                                                                                                                        : filetype
                                                                                                                                                                .equals("wav") ? "audio/x-wav"
                                                                                                                                                                : filetype
                                                                                                                                                                        .equals("bmp") ? "image/bmp"
                                                                                                                                                                        : filetype
                                                                                                                                                                                .equals("gif") ? "image/gif"
                                                                                                                                                                                : filetype
                                                                                                                                                                                        .equals("jpeg") ? "image/jpeg"
                                                                                                                                                                                        : filetype
                                                                                                                                                                                                .equals("jpg") ? "image/jpeg"
                                                                                                                                                                                                : filetype
                                                                                                                                                                                                        .equals("jpe") ? "image/jpeg"
                                                                                                                                                                                                        : filetype
                                                                                                                                                                                                                .equals("png") ? "image/png"
                                                                                                                                                                                                                : filetype
                                                                                                                                                                                                                        .equals("tiff") ? "image/tiff"
                                                                                                                                                                                                                        : filetype
                                                                                                                                                                                                                                .equals("tif") ? "image/tiff"
                                                                                                                                                                                                                                : filetype
                                                                                                                                                                                                                                        .equals("bmp") ? "image/x-ms-bmp"
                                                                                                                                                                                                                                        : filetype
                                                                                                                                                                                                                                                .equals("psd") ? "image/x-photoshop"
                                                                                                                                                                                                                                                : filetype
                                                                                                                                                                                                                                                        .equals("csv") ? "text/comma-separated-values"
                                                                                                                                                                                                                                                        : filetype
                                                                                                                                                                                                                                                                .equals("vcf") ? "text/x-vcard"
                                                                                                                                                                                                                                                                : filetype
                                                                                                                                                                                                                                                                        .equals("3gp") ? "video/3gpp"
                                                                                                                                                                                                                                                                        : filetype
                                                                                                                                                                                                                                                                                .equals("m4v") ? "video/m4v"
                                                                                                                                                                                                                                                                                : filetype
                                                                                                                                                                                                                                                                                        .equals("mpeg") ? "video/mpeg"
                                                                                                                                                                                                                                                                                        : filetype
                                                                                                                                                                                                                                                                                                .equals("mpg") ? "video/mpeg"
                                                                                                                                                                                                                                                                                                : filetype
                                                                                                                                                                                                                                                                                                        .equals("mp4") ? "video/mp4"
                                                                                                                                                                                                                                                                                                        : filetype
                                                                                                                                                                                                                                                                                                                .equals("vob") ? "video/mpeg"
                                                                                                                                                                                                                                                                                                                : filetype
                                                                                                                                                                                                                                                                                                                        .equals("mov") ? "video/quicktime"
                                                                                                                                                                                                                                                                                                                        : filetype
                                                                                                                                                                                                                                                                                                                                .equals("wmv") ? "video/x-ms-wmv"
                                                                                                                                                                                                                                                                                                                                : filetype
                                                                                                                                                                                                                                                                                                                                        .equals("avi") ? "video/x-msvideo"
                                                                                                                                                                                                                                                                                                                                        : "application/octet-stream";
    }
}
