package com.elderex.sdk.service;

final class ElderexService$1$3 implements Runnable {
	
	private ElderexService$1 owner;
	
	ElderexService$1$3(ElderexService$1 outer) {
		owner = outer;
	}
	
	/**
	 * Runs on the main looper of the area manager's context, posted by ElderexService$1 once the SDK
	 * connection exists.
	 */
	@Override
	public final void run() {
		owner.areaManager.startMonitoring();
	}
}
