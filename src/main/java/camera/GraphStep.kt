package camera

/** One step a StepGraph handles. */
interface GraphStep
