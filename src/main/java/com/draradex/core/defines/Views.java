package com.draradex.core.defines;

/**
 * Jackson views. Public: what is shown to users. EXPORT: what a workflow export writes; it
 * includes everything Public shows.
 */
public class Views {

    public static class Public {
    }

    /**
     * Extending Public makes every Public-tagged property also appear in EXPORT output.
     */
    public static class EXPORT extends Public {
    }
}
