/*
 * Touch payload holding a tag, a type code and one x, y point; the no-argument constructor leaves
 * all three null, which PayloadWriter then omits.
 */
package io.draveza.service.main.model.payload;

public class Payload implements PayloadSource{
    String tag;
    Integer type;
    int[] points;

    public Payload(){}

    public Payload(String tag, int type, int x, int y){
        this.tag = tag;
        this.type = type;
        this.points = new int[]{x, y};
    }

    public String getTag() {
        return tag;
    }

    public int[] getPoints() {
        return points;
    }
}
