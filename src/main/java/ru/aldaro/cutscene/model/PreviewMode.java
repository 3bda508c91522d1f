/*
 * Lists the two preview viewpoints, first-person and third-person, each with a display label;
 * unlike the other enums it has no next() method.
 */
package ru.aldaro.cutscene.model;

/**
 * Режимы предпросмотра кат-сцены.
 */
public enum PreviewMode {
    FIRST_PERSON("First-person (inside camera)"),
    THIRD_PERSON("Third-person (drone camera)");

    private final String displayName;

    PreviewMode(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
