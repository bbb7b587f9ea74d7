/*
 * A Runnable that GattCallback posts after discovery; it reaches the service through the
 * callback's field and writes an empty packet.
 */
package com.brilerel.link.ble;

final class WakeUpPacketTask implements Runnable {

    private GattCallback owner;

    WakeUpPacketTask(GattCallback owner) {

        this.owner = owner;

    }

    @Override
    public final void run() {

        // 发送一个空包
        owner.service.sendData(new byte[] {});

    }

}
