// Stand-in for Minecraft's ResourceLocation: "namespace:path", namespace minecraft by default.
package net.minecraft.resources;

public record ResourceLocation(String namespace, String path) {
    /** Parses "ns:path" or "path"; null for text with other characters than letters, digits and _ . - (/ in the path). */
    public static ResourceLocation m_135820_(String text) {
        int colon = text.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : text.substring(0, colon);
        String path = text.substring(colon + 1);
        return namespace.matches("[A-Za-z0-9_.-]+") && path.matches("[A-Za-z0-9_./-]+")
                ? new ResourceLocation(namespace, path) : null;
    }

    @Override
    public String toString() { return namespace + ":" + path; }
}
