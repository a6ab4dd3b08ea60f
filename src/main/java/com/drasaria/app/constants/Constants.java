/*
 * Declares an empty public class in the constants package; it defines no fields or methods.
 */
package com.drasaria.app.constants;

public class Constants {
}
