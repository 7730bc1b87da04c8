/*
 * Holds a named, titled group of tags, each Tag carrying a name, a title, a bitmap image and an
 * int type. The group only stores the list it is given and hands it out through getters.
 * isMultiSelection reports true only when that list holds two or more tags.
 */
package live.fantag.fantagcapture.tag;

import android.graphics.Bitmap;

import java.util.List;

public class TagGroup {

    public static final int SMALL = 2;
    public static final int LARGE = 1;

    public String name;
    public String title;
    public List<Tag> tags;

    public TagGroup(String name, String title, List<Tag> tags) {
        this.name = name;
        this.title = title;
        this.tags = tags;
    }

    public String getName() {
        return name;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Null, empty and one-element lists all give false; for example, a list of three tags gives
     * true.
     */
    public boolean isMultiSelection() {
        return tags != null && !tags.isEmpty() && tags.size() != 1;
    }

    public static class Tag {
        public String name;
        public String title;
        public Bitmap image;
        public int type;

        public Tag(String name, String title, Bitmap image, int type) {
            this.name = name;
            this.title = title;
            this.image = image;
            this.type = type;
        }

        public Bitmap getImage() {
            return image;
        }

        public String getName() {
            return name;
        }

        public String getTitle() {
            return title;
        }

        public int getType() {
            return type;
        }
    }
}
