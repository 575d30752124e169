package studies;

// SKELETON (temporary)
public class AutoTriggerStrategy  {
}
