// Stand-in for the Daum map SDK (not served): a pin with its name, tag and images; the point is not kept, as no map is drawn.
package net.daum.mf.map.api;

public class MapPOIItem {
    public enum MarkerType { CustomImage }

    public enum CalloutBalloonButtonType { MainButton }

    private String itemName;
    private int tag;
    private int customImageResourceId;
    private int customSelectedImageResourceId;

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getItemName() {
        return itemName;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public int getTag() {
        return tag;
    }

    public void setMapPoint(MapPoint mapPoint) {
    }

    public void setMarkerType(MarkerType markerType) {
    }

    public void setSelectedMarkerType(MarkerType markerType) {
    }

    public void setCustomImageResourceId(int resourceId) {
        customImageResourceId = resourceId;
    }

    public void setCustomSelectedImageResourceId(int resourceId) {
        customSelectedImageResourceId = resourceId;
    }

    public void setCustomImageAutoscale(boolean autoscale) {
    }

    public void setCustomImageAnchor(float x, float y) {
    }

    /** The image the pin shows now: the selected one while it is selected. */
    int imageResourceId(boolean selected) {
        return selected ? customSelectedImageResourceId : customImageResourceId;
    }
}
