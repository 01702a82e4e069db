/*
 * Wraps one Moim model object, stored by reference and replaceable through the public setter.
 */
package com.peldenor.dongnaemon.android.event;

import com.peldenor.dongnaemon.android.model.Moim;

public class MoimCreatedEvent {
    private Moim moim;

    public MoimCreatedEvent(Moim moim) {
        this.setMoim(moim);
    }

    public Moim getMoim() {
        return moim;
    }

    public void setMoim(Moim moim) {
        this.moim = moim;
    }
}
