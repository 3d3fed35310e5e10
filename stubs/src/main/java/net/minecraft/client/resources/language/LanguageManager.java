// Stand-in for Minecraft's `LanguageManager` (host): only the members this mod calls.
package net.minecraft.client.resources.language;

/** The client's chosen language code ("en_us" unless the host sets another). */
public class LanguageManager {
    private String selected = "en_us";

    public String m_264236_() { // getSelected
        return selected;
    }

    public void m_264110_(String code) { // setSelected
        this.selected = code;
    }
}
