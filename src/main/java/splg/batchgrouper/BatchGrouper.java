/*
 * Runs the batch grouping. main reads the settings file (the first argument, or
 * splg_settings.ini), loads the catalog from the definition file's folder, builds the grouper with
 * either a protocol callback or a dummy, attaches the operator proof output and hands over to
 * gruppiere. gruppiere makes two passes over the sorted input files. The first pass collects
 * operator data from OPERATEURE and SDEP_ZH files, so that data is ready wherever those files
 * sort. The second pass groups every other known-format file into its own CSV, with a shared
 * log.txt for reader messages; afterwards the callback and the grouper are closed.
 */
package splg.batchgrouper;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import splg.configuration.GrouperConfiguration;
import splg.data.falldaten.Groupable;
import splg.data.falldaten.OperateureReader;
import splg.data.fallzuteilung.Bereich;
import splg.data.fileformat.FileFormat;
import splg.definition.splgcatalog.SplgCatalog;
import splg.grouper.Grouper;
import splg.grouper.GrouperState;
import splg.grouper.GrouperStateCallback;
import splg.grouper.GrouperStateCallbackDummy;
import splg.license.GrouperLicenseException;
import splg.logoutput.Output;
import splg.logoutput.log.Log;
import splg.logoutput.operateure.OperateureNachweis;
import splg.output.gaf.GafBuilder;

/** Start des Batchgroupers aus dem Installationsordner:
 * gruppiert alle Dateien des Inputordners in den Outputordner */
public class BatchGrouper {

  public static void main(String[] args) throws Exception {
    File settings = new File(args.length > 0 ? args[0] : "splg_settings.ini");
    GrouperConfiguration config = new GrouperConfiguration(settings);
    SplgCatalog catalog = SplgCatalog.loadFromDirectory(
        config.getDefFile().getAbsoluteFile().getParentFile());
    config.getOutput().mkdirs();
    GrouperStateCallback callback = config.isProtokoll()
        ? new GrouperState(new Output(new File(config.getOutput(), "protokoll.txt")), catalog)
        : new GrouperStateCallbackDummy();
    Grouper grouper;
    try {
      // On a license failure the program logs the message and exits with code 1. The return is
      // needed only so the compiler sees grouper as definitely assigned afterwards.
      grouper = Grouper.create(config.getBereich(), settings, config.getKanton(), callback);
    } catch(GrouperLicenseException e) {
      Log.log(e.getMessage());
      System.exit(1);
      return;
    }
    grouper.setOplog(new OperateureNachweis(new Output(
        new File(config.getOutput(), "operateure_nachweis.txt")), grouper.getOpcheck()));
    gruppiere(grouper, callback, config, catalog);
  }

  /** Operateure einlesen, dann jede Falldatei gruppieren und als
   * 2_output/<Inputname>.csv schreiben */
  static void gruppiere(Grouper grouper, GrouperStateCallback callback,
      GrouperConfiguration config, SplgCatalog catalog) throws Exception {
    Bereich bereich = config.getBereich();
    File[] inputs = config.getInput().listFiles();
    // listFiles returns null when the input path is not a readable directory, so that case becomes
    // a clear IOException instead of a NullPointerException in the loops.
    if(inputs == null)
      throw new IOException("Input-Ordner " + config.getInput() + " kann nicht gelesen werden");
    // listFiles gives no defined order, so sorting by path keeps the processing order and the
    // protocol reproducible.
    Arrays.sort(inputs);
    config.getOutput().mkdirs();
    OperateureReader operateure = new OperateureReader();
    for(File input : inputs) {
      FileFormat format = FileFormat.of(input);
      if(format == FileFormat.OPERATEURE || format == FileFormat.SDEP_ZH)
        operateure.readOperateure(input, format);
    }
    // Any ausgabe value other than exactly "verbose" selects the basic layout.
    GafBuilder builder = config.getAusgabe().equals("verbose")
        ? GafBuilder.getVerboseBuilder(catalog)
        : GafBuilder.getBasicBuilder(catalog);
    File logFile = new File(config.getOutput(), "log.txt");
    try(Output log = new Output(logFile)) {
      for(File input : inputs) {
        FileFormat format = FileFormat.of(input);
        if(format == FileFormat.OPERATEURE || format == FileFormat.SDEP_ZH)
          continue;
        if(format == FileFormat.UNKNOWN) {
          // meldet das unbekannte Format im Log
          new FalldatenReader(input, format, bereich, log, null);
          continue;
        }
        File outputFile = new File(config.getOutput(), input.getName() + ".csv");
        callback.startProcessing(input, outputFile, input.getName(), logFile);
        try(Output output = new Output(outputFile)) {
          output.append(builder.getHeader());
          // Runs once per case read. A case is dropped without any output line when it is neither
          // SwissDRG nor groupable for the Bereich, or when the grouper's filter rejects it; a
          // SwissDRG case skips only the groupable check.
          new FalldatenReader(input, format, bereich, log, falldaten -> {
            // Operator data from the first pass is merged into the case before filtering, so the
            // grouper and the output see it.
            operateure.augmentFall(falldaten);
            if(!(falldaten.isSwissDRG || Groupable.isGroupable(bereich, falldaten))
                || !grouper.filterFall(falldaten))
              return;
            Fall fall = new Fall();
            fall.fall = falldaten;
            fall.isSwissDRG = falldaten.isSwissDRG;
            fall.output = grouper.group(falldaten);
            try {
              for(String line : builder.getLines(falldaten.skz, falldaten, fall.output))
                output.append(line);
            } catch(Exception e) {
              // The callback interface cannot throw checked exceptions, so a write error is
              // wrapped to abort reading the current file.
              throw new RuntimeException(e);
            }
          });
        }
      }
    }
    // finishProcessing runs only after every file and the log have been closed. The callback is
    // closed only if it implements AutoCloseable.
    callback.finishProcessing();
    if(callback instanceof AutoCloseable)
      ((AutoCloseable) callback).close();
    grouper.close();
  }
}
