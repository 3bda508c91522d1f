/*
 * Describes where an NPC's skin comes from: a source kind, a value whose meaning depends on that
 * kind, and a texture value and signature stored once resolved. SkinResolverService writes those
 * two fields and reuses them on later calls while hasCachedTexture is true. clearCache empties
 * them so that the next resolve runs a fresh lookup.
 */
package ru.aldaro.npc.model;

public final class SkinConfig {
    private SkinSource source = SkinSource.NICK;
    private String value = "Steve";
    private String cachedTextureValue = "";
    private String cachedTextureSignature = "";

    public SkinConfig() {
    }

    public SkinConfig(SkinSource source, String value) {
        this.source = source == null ? SkinSource.NICK : source;
        // Here a null value becomes "Steve", while setValue turns null into "", which resolve
        // treats as empty and answers with the default profile.
        this.value = value == null ? "Steve" : value;
    }

    public SkinSource getSource() { return source; }
    public void setSource(SkinSource source) { this.source = source == null ? SkinSource.NICK : source; }

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value == null ? "" : value; }

    public String getCachedTextureValue() { return cachedTextureValue; }
    public void setCachedTextureValue(String cachedTextureValue) { this.cachedTextureValue = cachedTextureValue == null ? "" : cachedTextureValue; }

    public String getCachedTextureSignature() { return cachedTextureSignature; }
    public void setCachedTextureSignature(String cachedTextureSignature) { this.cachedTextureSignature = cachedTextureSignature == null ? "" : cachedTextureSignature; }

    /**
     * Only the texture value counts; an empty signature still counts as cached.
     */
    public boolean hasCachedTexture() { return !cachedTextureValue.isEmpty(); }

    public void clearCache() {
        this.cachedTextureValue = "";
        this.cachedTextureSignature = "";
    }

    public SkinConfig copy() {
        SkinConfig copy = new SkinConfig(this.source, this.value);
        copy.cachedTextureValue = this.cachedTextureValue;
        copy.cachedTextureSignature = this.cachedTextureSignature;
        return copy;
    }
}
