/*
 * Holds an instruction text, an optional wave file path and a map of localized texts keyed
 * "Instruction" plus a language code; a lookup falls back to the "InstructionENG" entry when the
 * requested code has no entry.
 */
package com.torlelio.labs.et;

import java.util.HashMap;

public class Instruction {
	private String instruction;
	private String wavePath;
	private HashMap<String, String> instructions;
	
	public Instruction(String instruction, String wavePath, HashMap<String, String> instructions){
		this.instruction = instruction;
		this.wavePath = wavePath;
		this.instructions = instructions;
	}
	
	public String getInstruction(){
		return instruction;
	}
	
	public String getWavePath(){
		return wavePath;
	}
	
	public boolean isWavePathAvailable(){
		// Null and empty both mean no audio.
		return wavePath != null && !wavePath.equals("");
	}
	
	public String getLocalizedInstruction(String languageCode){
		String localizedInstruction = instructions.get("Instruction" + languageCode);
		if(localizedInstruction == null){
			localizedInstruction = instructions.get("InstructionENG");
		}
		return localizedInstruction;
	}
}
