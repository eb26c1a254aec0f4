/*
 * Wraps a printer library and device power control as top-level functions for a JS-facing module.
 * init powers the printer, waits, opens a serial port picked by device type and records success in
 * opened; destroy closes the port, cuts power and clears it. Print functions call the library
 * singleton, several mapping small numeric codes to library enums, and each ByJs function forwards
 * to its counterpart.
 */
package uts.sdk.modules.utsRskapi

import android.content.Context
import android.os.BatteryManager
import android.os.Build

import com.rsk.api.RskApi
import com.rsk.printerlibrary.PrinterManager
import com.rsk.printerlibrary.common.Printer_Params

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

import java.io.FileWriter

/**
 * Set only by init (true when the port returns 0) and reset by destroy; no print function checks
 * it.
 */
var opened:Boolean = false

fun init():Boolean {
	var deviceType = RskApi.GetDevice()
	console.debug("设备类型=" + deviceType)
	// Models reported as "SPDA" power up through the library; every other model writes "1" to a
	// GPIO file instead.
	if (Build.MODEL == "SPDA") {
		var printPower = PrinterManager.getInstance().openPower()
		console.debug("设备上电=" + printPower)
	} else {
		r800ePowerUp()
	}
	// Gives the board half a second after power-up before the port is opened; this blocks the
	// calling thread.
	Thread.sleep(500)
	var serialPort = ""
	// Maps device type to a serial device path; a type other than 8, 11, 12, 14 or 15 leaves the
	// path empty.
	if (deviceType == 8) {
		serialPort = "/dev/ttyHSL1"
	} else if (deviceType == 11) {
		serialPort = "/dev/ttyHS1"
	} else if (deviceType == 12) {
		serialPort = "/dev/ttyS0"
	} else if (deviceType == 14 || deviceType == 15) {
		serialPort = "/dev/ttyHS1"
	}
	// Opens at 115200 baud; only a result of 0 counts as success.
	var portResult = PrinterManager.getInstance().openPort(serialPort, 115200)
	console.debug("run: 串口打开结果 =" + portResult)
	opened = portResult == 0
	return opened
}

// 上电 -- R800E
fun r800ePowerUp() {
	// 写入文件
	var fileWriter = FileWriter("sys/ruisike/GPIO111")
	console.log("fileWriter", fileWriter)
	// Writing "1" turns power on; closing the writer flushes the value to the file.
	fileWriter.write("1")
	fileWriter.close()
}

// 下电 -- R800E
fun r800ePowerDown() {
	// 写入文件
	var fileWriter = FileWriter("sys/ruisike/GPIO111")
	// Same file as power-up, with "0" removing power.
	fileWriter.write("0")
	fileWriter.close()
}

fun destroy():Boolean {
	// Closes the port before power is cut, reversing the order used in init.
	PrinterManager.getInstance().closePort()
	if (Build.MODEL == "SPDA") {
		PrinterManager.getInstance().powerOff()
	} else {
		// 板子掉电
		r800ePowerDown()
	}
	opened = false
	// Always returns false, matching the value now in opened.
	return false
}

fun PrintInit():Number {
	return PrinterManager.getInstance().PrintInit()
}

fun PrintSetLayout(type:Number):Number {
	// Layout codes: 1 centers, 2 aligns right, and any other value aligns left.
	if (numberEquals(type, 1)) {
		return PrinterManager.getInstance().PrintSetLayout(Printer_Params.ALIGN.CENTER)
	} else if (numberEquals(type, 2)) {
		return PrinterManager.getInstance().PrintSetLayout(Printer_Params.ALIGN.RIGHT)
	} else {
		return PrinterManager.getInstance().PrintSetLayout(Printer_Params.ALIGN.LEFT)
	}
}

/**
 * 打印条码
 */
fun printBarCode(s:String):Number {
	// Centers the barcode and sets a 1D width of 0x02 before printing s as Code 128.
	PrinterManager.getInstance().PrintSetLayout(Printer_Params.ALIGN.CENTER)
	PrinterManager.getInstance().PrintSet1DWidth(0x02)
	return PrinterManager.getInstance().PrintCode128(s)
}


fun PrintChars(s:String):Number {
	return PrinterManager.getInstance().PrintChars(s)
}

fun openPrintMark():Number {
	return PrinterManager.getInstance().OpenBlackSearch()
}

fun printMark():Number {
	return PrinterManager.getInstance().PrintBlackSearch()
}

fun PrintLines(s:Int):Number {
	return PrinterManager.getInstance().PrintLines(s)
}

fun PrintFontMagnify(s:Number):Number {
	// Codes: 1 doubles height, 16 doubles width, 17 doubles both; any other value, such as 0,
	// prints normal size.
	if (numberEquals(s, 1)) {
		return PrinterManager.getInstance().PrintFontMagnify(Printer_Params.TEXT_ENLARGE.HEIGHT_DOUBLE)
	} else if (numberEquals(s, 16)) {
		return PrinterManager.getInstance().PrintFontMagnify(Printer_Params.TEXT_ENLARGE.WIDTH_DOUBLE)
	} else if (numberEquals(s, 17)) {
		return PrinterManager.getInstance().PrintFontMagnify(Printer_Params.TEXT_ENLARGE.HEIGHT_WIDTH_DOUBLE)
	} else {
		return PrinterManager.getInstance().PrintFontMagnify(Printer_Params.TEXT_ENLARGE.NORMAL)
	}
}

fun SetTextPosition(s:Number):Number {
	// Barcode text codes: 1 hides the text, 2 puts it above, and any other value puts it below.
	if (numberEquals(s, 1)) {
		return PrinterManager.getInstance().SetTextPosition(Printer_Params.BAR_TEXT_POS.NONE)
	} else if (numberEquals(s, 2)) {
		return PrinterManager.getInstance().SetTextPosition(Printer_Params.BAR_TEXT_POS.TOP)
	} else {
		return PrinterManager.getInstance().SetTextPosition(Printer_Params.BAR_TEXT_POS.BOTTOM)
	}
}

fun PrintBitmapByJs(ss:String):Boolean {
	var printBitmapFromStringByJs = PrinterManager.getInstance().printBase64Image(ss)
	console.debug("run: 打印结果 =" + printBitmapFromStringByJs)
	// Turns the library result into a boolean, true only for 0.
	return printBitmapFromStringByJs == 0
}

/**
 * 打印二维码
 */
fun printQR(s:String):Number {
	console.log("S", s)
	// Sets QR width 0x02 and pixel size 0x04 on every call before printing s.
	PrinterManager.getInstance().PrintQRWidth(0x02)
	PrinterManager.getInstance().PrintQRPixel(0x04)
	return PrinterManager.getInstance().PrintQR(s)
}

// 获取电池百分比
fun getBatteryCapacity():String {
	val appContext = UTSAndroid.appContext
	// Without an app context the function returns "0%" instead of failing.
	if (appContext == null) {
		return "0%"
	}
	val batteryManager = appContext.getSystemService(Context.BATTERY_SERVICE) as BatteryManager;
	// Capacity is a whole percent, so 85 becomes "85%".
	return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY).toString(10)+"%";
}

// ---------------------------------------------------js端调用方法

fun initByJs():Boolean {
	// This and each ByJs function below return their counterpart's result unchanged.
	return init()
}

fun destroyByJs():Boolean {
	return destroy()
}

fun PrintInitByJs():Number {
	return PrintInit()
}

fun PrintSetLayoutByJs(type:Number):Number {
	return PrintSetLayout(type)
}

/**
 * 打印条码
 */
fun printBarCodeByJs(s:String):Number {
	return printBarCode(s)
}


fun PrintCharsByJs(s:String):Number {
	return PrintChars(s)
}

fun openPrintMarkByJs():Number {
	return openPrintMark()
}

fun printMarkByJs():Number {
	return printMark()
}

fun PrintLinesByJs(s:Int):Number {
	return PrintLines(s)
}

fun PrintFontMagnifyByJs(s:Number):Number {
	return PrintFontMagnify(s)
}

fun SetTextPositionByJs(s:Number):Number {
	return SetTextPosition(s)
}

/**
 * Forwards to PrintBitmapByJs, which already ends in ByJs, hence the doubled suffix.
 */
fun PrintBitmapByJsByJs(ss:String):Boolean {
	return PrintBitmapByJs(ss)
}

/**
 * 打印二维码
 */
fun printQRByJs(s:String):Number {
	return printQR(s)
}

fun getBatteryCapacityByJs():String {
	return getBatteryCapacity()
}
