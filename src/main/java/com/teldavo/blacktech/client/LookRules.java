/*
 * Holds the member table used to reach the external style classes by reflection, a checker for JVM
 * type descriptors, and helpers for WCAG contrast. The int constants index rows of KIT, field()
 * tells a field row from a method row, and wellFormed() validates a row's descriptor. Switch
 * records the first failing member. onPale, text and shadow choose colours and shadowing for light
 * and dark grounds.
 */
package com.teldavo.blacktech.client;

/**
 * 反射调用外部样式类所需的成员表、描述符校验，以及文字在浅底上的对比度计算。
 */
public final class LookRules {
    private LookRules() {
    }

    public static final String STYLE = "com.teldavo.cultivation.client.screen.UnifiedPopupStyle";
    public static final String REFERENCE = "com.teldavo.cultivation.client.screen.CultivationReferenceStyle";

    // 每项为 {类名, 成员名, 描述符}；描述符不以 "(" 开头的是字段
    public static final String[][] KIT = {
            {STYLE, "panel", "(Lnet/minecraft/client/gui/GuiGraphics;IIII)V"},
            {STYLE, "mainTitle",
                    "(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/gui/Font;"
                            + "Lnet/minecraft/network/chat/Component;III)V"},
            {STYLE, "card", "(Lnet/minecraft/client/gui/GuiGraphics;IIIIZ)V"},
            {STYLE, "button",
                    "(Lnet/minecraft/client/gui/GuiGraphics;Lnet/minecraft/client/gui/Font;"
                            + "IIIILnet/minecraft/network/chat/Component;ZZZF)V"},
            {STYLE, "bodyFont", "()Lnet/minecraft/client/gui/Font;"},
            {STYLE, "INK", "I"},
            {STYLE, "MUTED", "I"},
            {REFERENCE, "slot", "(Lnet/minecraft/client/gui/GuiGraphics;IIIIZ)V"},
    };

    // KIT 中各成员的下标
    public static final int PANEL = 0;
    public static final int TITLE = 1;
    public static final int CARD = 2;
    public static final int BUTTON = 3;
    public static final int BODY_FONT = 4;
    public static final int INK = 5;
    public static final int MUTED = 6;
    public static final int SLOT = 7;

    /**
     * For example, {STYLE, "INK", "I"} is a field and the "(...)V" rows are methods.
     */
    public static boolean field(String[] member) {
        return !member[2].startsWith("(");
    }

    // 校验字段或方法的 JVM 类型描述符
    public static boolean wellFormed(String type) {
        // A null or empty descriptor is rejected.
        if (type == null || type.isEmpty()) {
            return false;
        }
        if (!type.startsWith("(")) {
            // A field descriptor must be exactly one type: "I" passes, but "II" fails because
            // oneType returns 1, not 2.
            return oneType(type, 0) == type.length();
        }
        int close = type.indexOf(')');
        if (close < 0) {
            return false;
        }
        // Walks the parameter types, each oneType call returning the index just past one type. For
        // "(IZ)V" at goes 1, 2, 3 and stops at ')'; -1 or a type running past ')' rejects the
        // descriptor.
        for (int at = 1; at < close;) {
            at = oneType(type, at);
            if (at < 0 || at > close) {
                return false;
            }
        }
        String back = type.substring(close + 1);
        // The return part is either V or exactly one type that ends the string.
        return "V".equals(back) || oneType(type, close + 1) == type.length();
    }

    private static int oneType(String type, int at) {
        if (at >= type.length()) {
            return -1;
        }
        char c = type.charAt(at);
        // Primitive types are one letter each.
        if ("ZBCSIJFD".indexOf(c) >= 0) {
            return at + 1;
        }
        if (c == '[') {
            // Array dimensions recurse, so any depth such as "[[I" is accepted.
            return oneType(type, at + 1);
        }
        if (c == 'L') {
            int end = type.indexOf(';', at);
            // An object type needs at least one character between L and ';': "L;" gives -1.
            return end > at + 1 ? end + 1 : -1;
        }
        return -1;
    }

    /** 一次性开关：第一次失败时关闭并记下失败的成员。 */
    public static final class Switch {
        private boolean off;
        private String failed;

        public boolean on() {
            return !off;
        }

        /** 只有第一次失败返回 true。 */
        public boolean fail(String member) {
            // Later failures return false and leave the first failed member in place, so a caller
            // can act once.
            if (off) {
                return false;
            }
            off = true;
            failed = member;
            return true;
        }

        public String failed() {
            return failed;
        }
    }

    /**
     * Minimum contrast ratio for text to count as readable, the WCAG figure for normal text.
     */
    public static final double READS = 4.5;
    public static final int PALE = 0xFFF0F4F6;
    public static final int DEEPEN_STEP_PERCENT = 10;

    // WCAG 相对亮度
    public static double lightness(int argb) {
        // Each call to channel() masks the low byte, so the shifts pick red, green and blue.
        return 0.2126 * channel(argb >> 16) + 0.7152 * channel(argb >> 8) + 0.0722 * channel(argb);
    }

    private static double channel(int value) {
        double c = (value & 0xff) / 255.0;
        // Converts an sRGB byte to linear light.
        return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    public static double contrast(int a, int b) {
        double la = lightness(a);
        double lb = lightness(b);
        // The ratio runs from 1 for equal colours to 21 for black against white.
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    public static boolean reads(int colour, int ground) {
        return contrast(colour, ground) >= READS;
    }

    /** 逐步加深颜色，直到在浅底上可读；保留原透明度。 */
    public static int onPale(int colour) {
        int alpha = colour & 0xff000000;
        int rgb = colour & 0x00ffffff;
        // Tries 100%, 90% and so on down to 0% of the original brightness, testing each as fully
        // opaque against PALE, and returns the first readable one with the original alpha
        // restored.
        for (int step = 0; step <= 100 / DEEPEN_STEP_PERCENT; step++) {
            int deeper = alpha | scaled(rgb, 100 - step * DEEPEN_STEP_PERCENT);
            if (reads(deeper | 0xff000000, PALE)) {
                return deeper;
            }
        }
        return alpha;
    }

    private static int scaled(int rgb, int percent) {
        // Integer division truncates: a channel of 230 at 90% becomes 207.
        int r = ((rgb >> 16) & 0xff) * percent / 100;
        int g = ((rgb >> 8) & 0xff) * percent / 100;
        int b = (rgb & 0xff) * percent / 100;
        return (r << 16) | (g << 8) | b;
    }

    public static int text(boolean kit, boolean dark, int ink, int light) {
        // Light kit grounds use ink; otherwise the light colour is used.
        return kit && !dark ? ink : light;
    }

    public static boolean shadow(boolean kit, boolean dark) {
        // Shadow is drawn except on a light kit ground.
        return !kit || dark;
    }
}
