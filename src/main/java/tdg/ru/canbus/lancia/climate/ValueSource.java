package tdg.ru.canbus.lancia.climate;

public interface ValueSource {
    int getIntValue();
    float getMinValue();
    float getMaxValue();
    CharSequence getLabel();
    void update();
}
