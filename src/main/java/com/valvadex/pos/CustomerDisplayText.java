/*
 * Builds the plain text for the customer display: the constructor writes the shop name and a stage
 * heading, add, payment and change append lines, and finish appends the total and returns the
 * text. Money arrives as a long in hundredths, is divided by 100 and formatted as Kenyan
 * shillings.
 */
package com.valvadex.pos;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

final class CustomerDisplayText {
  private final StringBuilder value;
  private final NumberFormat money = NumberFormat.getCurrencyInstance(new Locale("en", "KE"));

  CustomerDisplayText(String shop, String stage, int itemCount, boolean paid) {
    money.setCurrency(Currency.getInstance("KES"));
    String heading;
    // An unknown stage throws, which CustomerDisplayBridge turns into hiding the display.
    switch (stage) {
      case "cart":
        heading = itemCount == 0 ? "Karibu!" : "Your cart";
        break;
      case "payment":
        heading = "Payment in progress";
        break;
      case "saved":
        heading = paid ? "Payment received" : "Sale recorded";
        break;
      default:
        throw new IllegalArgumentException("Unrecognized checkout stage");
    }
    value = new StringBuilder(clean(shop)).append("\n").append(heading).append("\n\n");
  }

  CustomerDisplayText(String shop, String stage, int itemCount) {
    this(shop, stage, itemCount, false);
  }

  void add(String name, double quantity, long amount) {
    add(name, quantity, amount, null, null);
  }

  void add(String name, double quantity, long amount, Long unitPrice,
      Long discount) {
    // The quantity is a double and prints that way, so a quantity of 2 shows as 2.0.
    value.append(clean(name)).append(" × ").append(quantity);
    // For example, a unit price of 12550 is formatted as 125.50 shillings.
    if (unitPrice != null) value.append(" @ ").append(money.format(unitPrice / 100d));
    value.append("    ").append(money.format(amount / 100d));
    if (discount != null && discount > 0) value.append(" · Discount ").append(money.format(discount / 100d));
    value.append("\n");
  }

  void payment(String method, Long received, Long balance) {
    value.append("\n").append(clean(method));
    if (received != null) value.append(" · Tendered ").append(money.format(received / 100d));
    if (balance != null) value.append(" · Balance ").append(money.format(balance / 100d));
    value.append("\n");
  }

  void change(Long change) {
    if (change != null) value.append("\nChange ").append(money.format(change / 100d)).append("\n");
  }

  String finish(Long total) {
    if (total != null) value.append("\nTotal ").append(money.format(total / 100d));
    return value.toString();
  }

  private static String clean(String input) {
    // Control and format characters, newlines included, become spaces so a value cannot add lines,
    // and the result is cut to 160 characters.
    String cleaned = input.replaceAll("[\\p{Cc}\\p{Cf}]", " ");
    return cleaned.substring(0, Math.min(cleaned.length(), 160));
  }
}
