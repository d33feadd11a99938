/*
 * Wraps either an ImageBean or a header title as one entry of a sectioned list.
 */
package nice.mob.soft.bean;

import com.chad.library.adapter.base.entity.SectionEntity;

public class ImageSection extends SectionEntity<ImageBean> {

    public ImageSection(boolean isHeader, String header) {
        super(isHeader, header);
    }

    /**
     * Item constructor: the entry holds the bean instead of a header title.
     */
    public ImageSection(ImageBean imageBean) {
        super(imageBean);

    }
}
