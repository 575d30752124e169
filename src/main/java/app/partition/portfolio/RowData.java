/*
 * Plain mutable holder for one row's symbol, exchange, description, count, weight and price. Each
 * field has a getter and a setter, and nothing is checked.
 */
package app.partition.portfolio;

public class RowData
{
  public int count;
  public String description;
  public String exchange;
  /**
   * Fields that are never set keep the Java defaults: 0 for numbers and null for strings.
   */
  public float price;
  public String symbol;
  public float weight;

  public String getDescription() { return description; } 
  public void setDescription(String s) { description = s;
  }

  public int getCount() {
    return count;
  }

  public void setCount(int value) {
    count = value;
  }

  public String getSymbol() {
    return symbol;
  }

  public void setSymbol(String value) {
    symbol = value;
  }

  public String getExchange() {
    return exchange;
  }

  public void setExchange(String value) {
    exchange = value;
  }

  public float getWeight() {
    return weight;
  }

  public void setWeight(float value) {
    weight = value;
  }

  public float getPrice() {
    return price;
  }

  public void setPrice(float value) {
    price = value;
  }
}
