/*
 * A back-button callback tied to a view-pager number, with subclasses supplying onBackPressed.
 * Equality and hashing use only that number, so two listeners with the same number are equal
 * whatever their callbacks do. canEqual lets a subclass refuse equality from both sides.
 */
package co.torveza.nineloop.listener;

/**
 * 백버튼 눌렀을 때 호출되는 리스너입니다.
 * 이 때 해당 viewpager 번호를 넣어주어야 합니다.
 */
public abstract class BackPressedListener {
    int viewPagerNum;

    public BackPressedListener(int viewPagerNum) {
        this.viewPagerNum = viewPagerNum;
    }

    public int getViewPagerNum() {
        return viewPagerNum;
    }

    public abstract void onBackPressed();

    protected boolean canEqual(Object other) {
        return other instanceof BackPressedListener;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof BackPressedListener)) return false;
        BackPressedListener other = (BackPressedListener) o;
        // Asking the other object as well keeps equals symmetric when a subclass overrides
        // canEqual.
        if (!other.canEqual(this)) return false;
        if (this.getViewPagerNum() != other.getViewPagerNum()) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // For viewPagerNum 2 the hash is 1 * 59 + 2 = 61.
        int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getViewPagerNum();
        return result;
    }

    public void setViewPagerNum(int viewPagerNum) {
        this.viewPagerNum = viewPagerNum;
    }

    @Override
    public String toString() {
        return "BackPressedListener(viewPagerNum=" + this.getViewPagerNum() + ")";
    }
}
