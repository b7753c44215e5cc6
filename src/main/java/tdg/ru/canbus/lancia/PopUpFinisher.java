/*
 * Runnable that finishes the given LanciaPopUp when run.
 */
package tdg.ru.canbus.lancia;

class PopUpFinisher implements Runnable{
    final LanciaPopUp popUp;

    PopUpFinisher(LanciaPopUp popup){
        this.popUp = popup;
    }

    @Override
    public void run() {
        popUp.finish();
    }
}
