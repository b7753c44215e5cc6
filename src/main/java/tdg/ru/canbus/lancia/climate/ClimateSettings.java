package tdg.ru.canbus.lancia.climate;

import android.content.Context;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.common.util.HexConverter;

public class ClimateSettings extends CanFrameParser{

    private int tempUnit;
    private int fuelLevel;
    private int consumptionUnit;
    private int tempLeft;
    private boolean cruiseOn;
    private int speedLimit;
    private boolean ready;
    private boolean sportMode;
    private boolean ecoMode;
    private boolean dualZone;
    private boolean radarOn;
    private int fanSpeed;
    private boolean rearDefrost;
    private boolean acOn;
    private int language;
    private boolean trimmed;
    protected boolean resetTripA;
    protected boolean resetTripB;

    public int getTempUnit() {
        return tempUnit == 0 ? R.integer.CanUnitValCelsius : tempUnit;
    }

    public void setTempUnit(int tempUnit) {
        if(this.tempUnit != tempUnit) {
            this.tempUnit = tempUnit;
            markDirty(R.integer.CanCommonValue);
        }
    }

    public int getFuelLevel() {
        return fuelLevel;
    }

    public void setFuelLevel(int fuelLevel) {
        if(this.fuelLevel != fuelLevel) {
            this.fuelLevel = fuelLevel;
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

    public int getTempLeft() {
        return tempLeft;
    }

    public void setTempLeft(int tempLeft) {
        if(this.tempLeft != tempLeft) {
            this.tempLeft = tempLeft;
            markDirty(R.integer.CanCommonValue);
        }
    }

    public boolean isCruiseOn() {
        return cruiseOn;
    }

    public void setCruiseOn(boolean cruiseOn) {
        if(this.cruiseOn != cruiseOn) {
            this.cruiseOn = cruiseOn;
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

    private void setReady(boolean ready) {
        if(this.ready != ready) {
            this.ready = ready;
            markDirty(R.integer.CanCommonValue);
        }
    }

    public boolean isSportMode() {
        return sportMode;
    }

    public void setSportMode(boolean sportMode) {
        if(this.sportMode != sportMode) {
            this.sportMode = sportMode;
            markDirty(R.integer.CanCommonValue);
        }
    }

    public boolean isEcoMode() {
        return ecoMode;
    }

    public void setEcoMode(boolean ecoMode) {
        if(this.ecoMode != ecoMode) {
            this.ecoMode = ecoMode;
            markDirty(R.integer.CanCommonValue);
        }
    }

    public boolean isDualZone() {
        return dualZone;
    }

    public void setDualZone(boolean dualZone) {
        if(this.dualZone != dualZone) {
            this.dualZone = dualZone;
            markDirty(R.integer.CanCommonValue);
        }
    }

    public boolean isRadarOn() {
        return radarOn;
    }

    public void setRadarOn(boolean radarOn) {
        if(this.radarOn != radarOn) {
            this.radarOn = radarOn;
            markDirty(R.integer.CanCommonValue);
        }
    }

    public int getFanSpeed() {
        if(fanSpeed == 0) fanSpeed = 1;
        return fanSpeed;
    }

    public void setFanSpeed(int fanSpeed) {
        if(this.fanSpeed != fanSpeed) {
            this.fanSpeed = fanSpeed;
            markDirty(R.integer.CanCommonValue);
        }
    }

    public boolean isRearDefrost() {
        return rearDefrost;
    }

    public void setRearDefrost(boolean rearDefrost) {
        if(this.rearDefrost != rearDefrost) {
            this.rearDefrost = rearDefrost;
            markDirty(R.integer.CanCommonValue);
        }
    }

    public boolean isAcOn() {
        return acOn;
    }

    public void setAcOn(boolean acOn) {
        if(this.acOn != acOn) {
            this.acOn = acOn;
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

    protected String buildStatusCommand(Context context) {
       int[] buffer = new int[8];
        buffer[0] = 0;
        if(getTempUnit() == R.integer.CanUnitValFahrenheit) buffer[0] |= 1 <<6;
        if(getConsumptionUnit() == R.integer.CanUnitValLP100Km) buffer[0] |= 1;
        if(getConsumptionUnit() == R.integer.CanUnitValMile) buffer[0] |= 1 << 7 | 1 << 1;

        buffer[1] = 0;
        buffer[1] |= getTempLeft() << 2;
        buffer[1] |= getFuelLevel() << 5;
        if(!isCruiseOn()) buffer[1] |= 2;

        buffer[2] = (getSpeedLimit()) / 5;

        buffer[3] = (1 << 5);
        if (!isReady()) buffer[3] |= 1;
        if (isSportMode()) buffer[3] |= (1 << 4);
        if (isDualZone()) buffer[3] |= (1 << 7);
        if (isEcoMode()) buffer[3] |= (1 << 6);

        buffer[4] = 0;
        if(isRadarOn()) buffer[4] |= (1);
        buffer[4] |= (3 - getFanSpeed()) << 1;
        if(isRearDefrost()) buffer[4] |= (1 << 3);
        if(resetTripB) buffer[4] |= (1 << 4);
        if(resetTripA) buffer[4] |= (1 << 5);

        buffer[5] = 0;
        if (!isAcOn()) buffer[5] |= (1 << 5);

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
        if(!frame[0].equalsIgnoreCase("6E3")) return;

        int status                 = HexConverter.parseHex(frame[1]);
        setTempUnit((status & 0x40) != 0 ? R.integer.CanUnitValFahrenheit : R.integer.CanUnitValCelsius);
        setConsumptionUnit((status & 0x1) != 0 ? R.integer.CanUnitValLP100Km : ((status & 0x82) != 0 ? R.integer.CanUnitValMile: R.integer.CanUnitValKmPL ));
        status                     = HexConverter.parseHex(frame[2]);
        setCruiseOn((status & 0x2) == 0);
        setTempLeft(( (status | 227) ^ 227) / 4);
        setFuelLevel(( (status | 31) ^ 31) / 32);
        status                     = HexConverter.parseHex(frame[3]);
        setSpeedLimit(status * 5);
        status                     = HexConverter.parseHex(frame[4]);
        setSportMode((status & 0x10) != 0);
        setEcoMode((status & 0x40) != 0);
        setDualZone((status & 0x80) != 0);
        // A set bit means not ready, as buildStatusCommand writes it.
        setReady(!HexConverter.hasBit(frame[4], 1));
        status                 = HexConverter.parseHex(frame[5]);
        setRadarOn((status & 0x1) != 0);
        setRearDefrost((status & 0x8) != 0);
        setFanSpeed(3 - (((status | 249) ^ 249) / 2));
        status                 = HexConverter.parseHex(frame[6]);
        setAcOn((status & 0x20) == 0);
        status                 = HexConverter.parseHex(frame[7]);
        setLanguageIndex(status / 32);
        status                 = HexConverter.parseHex(frame[7]);
        setTrimmed(!((status & 0x8) != 0));
    }
}
