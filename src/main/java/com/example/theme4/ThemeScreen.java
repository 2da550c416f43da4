/*
 * Supplies a fixed id string to the shared base theme screen.
 */
package com.example.theme4;

public class ThemeScreen extends BaseThemeScreen {

    @Override
    protected String initId() {
        return "000000000";
    }
}
