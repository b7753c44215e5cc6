/*
 * Holds a block of settings carried in CAN frame 6E3 and rebuilds the same settings as an
 * eight-byte command. parseFrame decodes tokens 1 to 7 through the setters, each of which marks
 * the shared id R.integer.CanCommonValue only when its value differs, so hasChanges reports any
 * difference from the previous frame. buildStatusCommand packs the current fields back with the
 * same bit positions, command byte i matching frame token i+1. Several getters map a zero field to
 * a default resource id, so an unparsed object still yields usable values.
 */
package tdg.ru.canbus.lancia.climate;

import android.content.Context;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.common.util.HexConverter;

public class ClimateSettings extends CanFrameParser{

    private int tempUnit;
    private int warningVolume;
    private int consumptionUnit;
    private int keyVolume;
    private boolean time24;
    private int speedLimit;
    private boolean ready;
    private boolean doorAutoLock;
    private boolean showNavigation;
    private boolean showRadio;
    private boolean useAlertSpeed;
    private int headLightSens;
    private boolean showTripB;
    private boolean drlUsage;
    private int language;
    private boolean trimmed;
    protected boolean resetTripA;
    protected boolean resetTripB;

    public int getTempUnit() {
        // Zero means never set, so Celsius is reported until a frame or caller stores a unit.
        return tempUnit == 0 ? R.integer.CanUnitValCelsius : tempUnit;
    }

    public void setTempUnit(int tempUnit) {
        if(this.tempUnit != tempUnit) {
            this.tempUnit = tempUnit;
            markDirty(R.integer.CanCommonValue);
        }
    }

    public int getWarningVolume() {
        return warningVolume;
    }

    public void setWarningVolume(int warningVolume) {
        if(this.warningVolume != warningVolume) {
            this.warningVolume = warningVolume;
            markDirty(R.integer.CanCommonValue);
        }
    }

    public int getConsumptionUnit() {
        return consumptionUnit == 0 ? R.integer.CanUnitValKmPL : consumptionUnit;
    }

    public void setConsumptionUnit(int consumptionUnit) {
        if(this.consumptionUnit != consumptionUnit) {
            this.consumptionUnit = consumptionUnit;
            markDirty(R.integer.CanCommonValue);
        }
    }

    public int getKeyVolume() {
        return keyVolume;
    }

    public void setKeyVolume(int keyVolume) {
        if(this.keyVolume != keyVolume) {
            this.keyVolume = keyVolume;
            markDirty(R.integer.CanCommonValue);
        }
    }

    public boolean isTime24() {
        return time24;
    }

    public void setTime24(boolean time24) {
        if(this.time24 != time24) {
            this.time24 = time24;
            markDirty(R.integer.CanCommonValue);
        }
    }

    public int getSpeedLimit() {
        return speedLimit;
    }

    public void setSpeedLimit(int speedLimit) {
        if(this.speedLimit != speedLimit) {
            this.speedLimit = speedLimit;
            markDirty(R.integer.CanCommonValue);
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Private, so readiness is set only by parseFrame.
     */
    private void setReady(boolean ready) {
        if(this.ready != ready) {
            this.ready = ready;
            markDirty(R.integer.CanCommonValue);
        }
    }

    public boolean isDoorAutoLock() {
        return doorAutoLock;
    }

    public void setDoorAutoLock(boolean doorAutoLock) {
        if(this.doorAutoLock != doorAutoLock) {
            this.doorAutoLock = doorAutoLock;
            markDirty(R.integer.CanCommonValue);
        }
    }

    public boolean isShowNavigation() {
        return showNavigation;
    }

    public void setShowNavigation(boolean showNavigation) {
        if(this.showNavigation != showNavigation) {
            this.showNavigation = showNavigation;
            markDirty(R.integer.CanCommonValue);
        }
    }

    public boolean isShowRadio() {
        return showRadio;
    }

    public void setShowRadio(boolean showRadio) {
        if(this.showRadio != showRadio) {
            this.showRadio = showRadio;
            markDirty(R.integer.CanCommonValue);
        }
    }

    public boolean isUseAlertSpeed() {
        return useAlertSpeed;
    }

    public void setUseAlertSpeed(boolean useAlertSpeed) {
        if(this.useAlertSpeed != useAlertSpeed) {
            this.useAlertSpeed = useAlertSpeed;
            markDirty(R.integer.CanCommonValue);
        }
    }

    public int getHeadLightSens() {
        // Stores 1 in place of zero without marking a change, so an unset sensitivity is sent as
        // (3 - 1) << 1 = 4.
        if(headLightSens == 0) headLightSens = 1;
        return headLightSens;
    }

    public void setHeadLightSens(int headLightSens) {
        if(this.headLightSens != headLightSens) {
            this.headLightSens = headLightSens;
            markDirty(R.integer.CanCommonValue);
        }
    }

    public boolean isShowTripB() {
        return showTripB;
    }

    public void setShowTripB(boolean showTripB) {
        if(this.showTripB != showTripB) {
            this.showTripB = showTripB;
            markDirty(R.integer.CanCommonValue);
        }
    }

    public boolean isDrlUsage() {
        return drlUsage;
    }

    public void setDrlUsage(boolean drlUsage) {
        if(this.drlUsage != drlUsage) {
            this.drlUsage = drlUsage;
            markDirty(R.integer.CanCommonValue);
        }
    }

    public int getLanguage() {
        return language == 0 ? R.integer.CanLanguageItalian : language;
    }

    public void setLanguage(int language) {
        if(this.language != language) {
            this.language = language;
            markDirty(R.integer.CanCommonValue);
        }
    }

    // Changes the value without marking it as changed
    private void setTrimmed(boolean trimmed) {
        this.trimmed = trimmed;
    }

    public boolean isTrimmed() {
        return trimmed;
    }

    /**
     * Maps the stored language resource to its position 0 to 7 in the command byte; any other
     * value, like the Italian default, yields 0.
     */
    public int getLanguageIndex() {
        return
                getLanguage() == R.integer.CanLanguageItalian       ? 0 :
                getLanguage() == R.integer.CanLanguageGerman        ? 1 :
                getLanguage() == R.integer.CanLanguageEnglish       ? 2 :
                getLanguage() == R.integer.CanLanguageSpanish       ? 3 :
                getLanguage() == R.integer.CanLanguageFrench        ? 4 :
                getLanguage() == R.integer.CanLanguagePortuguese    ? 5 :
                getLanguage() == R.integer.CanLanguagePolish        ? 6 :
                getLanguage() == R.integer.CanLanguageDutch         ? 7 : 0;
    }

    /**
     * Indexes outside 0 to 7 fall back to Italian, the same as index 0.
     */
    public void setLanguageIndex(int languageIndex) {
        switch (languageIndex) {
            case 0: setLanguage(R.integer.CanLanguageItalian); break;
            case 1: setLanguage(R.integer.CanLanguageGerman); break;
            case 2: setLanguage(R.integer.CanLanguageEnglish); break;
            case 3: setLanguage(R.integer.CanLanguageSpanish); break;
            case 4: setLanguage(R.integer.CanLanguageFrench); break;
            case 5: setLanguage(R.integer.CanLanguagePortuguese); break;
            case 6: setLanguage(R.integer.CanLanguagePolish); break;
            case 7: setLanguage(R.integer.CanLanguageDutch); break;
            default: setLanguage(R.integer.CanLanguageItalian); break;
        }
    }

    /**
     * Packs fields with the same bit layout parseFrame reads, buffer[i] matching frame token i+1,
     * then appends each byte through HexConverter.toHex.
     */
    protected String buildStatusCommand(Context context) {
       int[] buffer = new int[8];
        buffer[0] = 0;
        if(getTempUnit() == R.integer.CanUnitValFahrenheit) buffer[0] |= 1 <<6;
        if(getConsumptionUnit() == R.integer.CanUnitValLP100Km) buffer[0] |= 1;
        // Miles set bits 7 and 1 (0x82); parseFrame treats either bit as miles unless bit 0 is
        // also set.
        if(getConsumptionUnit() == R.integer.CanUnitValMile) buffer[0] |= 1 << 7 | 1 << 1;

        buffer[1] = 0;
        // Key volume takes bits 2 to 4 and warning volume bits 5 to 7, so key 3 and warning 3 give
        // 12 | 96 = 108; bit 1 set below means 12-hour time.
        buffer[1] |= getKeyVolume() << 2;
        buffer[1] |= getWarningVolume() << 5;
        if(!isTime24()) buffer[1] |= 2;

        // Integer division by 5: a limit of 92 sends 18, which parseFrame reads back as 90.
        buffer[2] = (getSpeedLimit()) / 5;

        // Bit 5 is always set; bit 0 set means not ready.
        buffer[3] = (1 << 5);
        if (!isReady()) buffer[3] |= 1;
        if (isDoorAutoLock()) buffer[3] |= (1 << 4);
        if (isShowRadio()) buffer[3] |= (1 << 7);
        if (isShowNavigation()) buffer[3] |= (1 << 6);

        buffer[4] = 0;
        if(isUseAlertSpeed()) buffer[4] |= (1);
        // Sensitivity is stored inverted in bits 1 and 2: sensitivity 3 gives 0, sensitivity 1
        // gives 4.
        buffer[4] |= (3 - getHeadLightSens()) << 1;
        if(isShowTripB()) buffer[4] |= (1 << 3);
        // The trip reset flags go out only in commands; parseFrame never reads bits 4 and 5 of
        // this byte.
        if(resetTripB) buffer[4] |= (1 << 4);
        if(resetTripA) buffer[4] |= (1 << 5);

        buffer[5] = 0;
        if (!isDrlUsage()) buffer[5] |= (1 << 5);

        // Language index goes in bits 5 to 7 and bit 3 is set when not trimmed: English (2), not
        // trimmed, gives 64 | 8 = 72.
        buffer[6] = getLanguageIndex() << 5;
        buffer[6] |= isTrimmed() ? 0 : (1 << 3);

        buffer[7] = 0;

        StringBuilder s = new StringBuilder();
        for(int i = 0; i < 8; i++) {
            s.append(HexConverter.toHex(buffer[i]));
        }
        return s.toString();
    }

    @Override
    protected void parseFrame(String[] frame) {
        if(frame == null) return;
        // Frames with any other id leave every field unchanged, so updateFrame returns false for
        // them.
        if(!frame[0].equalsIgnoreCase("6E3")) return;

        int status                 = HexConverter.parseHex(frame[1]);
        setTempUnit((status & 0x40) != 0 ? R.integer.CanUnitValFahrenheit : R.integer.CanUnitValCelsius);
        // Bit 0 wins over the mile bits 0x82; with none of them set the unit is km per litre.
        setConsumptionUnit((status & 0x1) != 0 ? R.integer.CanUnitValLP100Km : ((status & 0x82) != 0 ? R.integer.CanUnitValMile: R.integer.CanUnitValKmPL ));
        status                     = HexConverter.parseHex(frame[2]);
        setTime24((status & 0x2) == 0);
        // OR then XOR with 227 (11100011) clears all bits but 2 to 4; 0x6C (108) gives 239 ^ 227 =
        // 12, and 12 / 4 = 3.
        setKeyVolume(( (status | 227) ^ 227) / 4);
        // OR then XOR with 31 keeps only bits 5 to 7; 108 gives 127 ^ 31 = 96, and 96 / 32 = 3.
        setWarningVolume(( (status | 31) ^ 31) / 32);
        status                     = HexConverter.parseHex(frame[3]);
        // Each step of this byte is 5 units of speed limit.
        setSpeedLimit(status * 5);
        status                     = HexConverter.parseHex(frame[4]);
        setDoorAutoLock((status & 0x10) != 0);
        setShowNavigation((status & 0x40) != 0);
        setShowRadio((status & 0x80) != 0);
        // A set bit means not ready, as buildStatusCommand writes it.
        setReady(!HexConverter.hasBit(frame[4], 1));
        status                 = HexConverter.parseHex(frame[5]);
        setUseAlertSpeed((status & 0x1) != 0);
        setShowTripB((status & 0x8) != 0);
        // Mask 249 keeps bits 1 and 2, giving 0 to 3, and the sensitivity is 3 minus that; a byte
        // of 0x02 decodes as 3 - 1 = 2.
        setHeadLightSens(3 - (((status | 249) ^ 249) / 2));
        status                 = HexConverter.parseHex(frame[6]);
        // Bit 5 clear sets drlUsage true, matching how buildStatusCommand writes it.
        setDrlUsage((status & 0x20) == 0);
        status                 = HexConverter.parseHex(frame[7]);
        // The top three bits give the index 0 to 7; 0x48 (72) gives 2.
        setLanguageIndex(status / 32);
        status                 = HexConverter.parseHex(frame[7]);
        // Bit 3 clear means trimmed; setTrimmed marks nothing, so this field alone never makes
        // updateFrame report a change.
        setTrimmed(!((status & 0x8) != 0));
    }
}
