package stubs.video;

/**
 * Stand-in for the video-call service: its server and the device's camera can't be had here.
 * It joins a room by name with the participant's access token and leaves it; no network, no camera.
 */
public class VideoRoom {
    private final String name;
    private String token;

    private VideoRoom(String name, String token) {
        this.name = name;
        this.token = token;
    }

    public static VideoRoom connect(String roomName, String accessToken) {
        return new VideoRoom(roomName, accessToken);
    }

    public void disconnect() {
        token = null;
    }
}
