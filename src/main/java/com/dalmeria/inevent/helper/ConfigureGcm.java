package com.dalmeria.inevent.helper;

/**
 * Its simple name names the preferences file that keeps the push registration token.
 */
public class ConfigureGcm {
}
