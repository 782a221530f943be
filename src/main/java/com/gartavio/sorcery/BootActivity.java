/*
 * Exposes the shared common boot activity under this package, adding no behavior.
 */
package com.gartavio.sorcery;

public class BootActivity extends com.gartavio.common.BootActivity {
}
